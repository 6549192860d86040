package com.tellafen.ext.asn1;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * Object identifiers of the SM algorithms.
 */
public interface SMObjectIdentifiers {
	/**
	 * The SM2 curve, named by this identifier in a certificate's key info.
	 */
	DERObjectIdentifier SM2 = new DERObjectIdentifier("1.2.156.10197.1.301");
}
