/*
 * Registers the provider class, then prints the algorithm name of each AlgorithmParameters service
 * offered by the provider named BC2; getProvider returns null if no provider has that name.
 */
package com.tellafen.ext.test;

import java.security.Provider;
import java.security.Security;
import java.util.Set;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;

public class Test {

	public static void main(String[] args) {
		
		Security.addProvider(new BouncyCastleProvider());
		Provider provider = Security.getProvider("BC2");
		Set<Provider.Service> services = provider.getServices();
		for (Provider.Service service : services) {
			if("AlgorithmParameters".equals(service.getType()))
			System.out.println(service.getAlgorithm());
		}
	}
}
