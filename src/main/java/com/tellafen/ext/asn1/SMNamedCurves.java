/*
 * Keeps a registry of named curves in three tables that DefineCurve keeps in step. The static
 * block fills it once, with the single entry "smp256" under SMObjectIdentifiers.SM2. Lookups go
 * from OID to parameters, from OID to name, or from name to OID, and each returns null for an
 * unknown key.
 */
package com.tellafen.ext.asn1;

import java.util.Hashtable;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ECParametersHolder;
import org.bouncycastle.util.Strings;

public class SMNamedCurves {
	static X9ECParametersHolder SM2P256Default = new SM2P256Holder();

	/**
	 * Maps name to OID; names are stored in lowercase so getOID can lowercase the caller's name
	 * first.
	 */
	private static Hashtable objIds = new Hashtable();
	private static Hashtable curves = new Hashtable();
	private static Hashtable names = new Hashtable();

	private static void DefineCurve(String name, DERObjectIdentifier oid,
			X9ECParametersHolder holder) {
		objIds.put(name, oid);
		names.put(oid, name);
		curves.put(oid, holder);
	}

	static {
		DefineCurve("smp256", SMObjectIdentifiers.SM2, SM2P256Default);
	}

	public static X9ECParameters GetByOid(DERObjectIdentifier oid) {
		X9ECParametersHolder holder = (X9ECParametersHolder) curves.get(oid);

		// The holder builds the parameters on the first call; an unregistered OID yields null
		// rather than an exception.
		return holder == null ? null : holder.getParameters();
	}

	public static String getName(DERObjectIdentifier oid) {
		return (String) names.get(oid);
	}

	public static DERObjectIdentifier getOID(String name) {
		// Lowercasing makes the lookup case-insensitive, so "SMP256" finds the same OID as
		// "smp256".
		return (DERObjectIdentifier) objIds.get(Strings.toLowerCase(name));
	}
}
