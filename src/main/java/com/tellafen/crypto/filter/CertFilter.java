/*
 * A process-wide singleton that decides whether a certificate is accepted by looking up the first
 * CN of its issuer in a set of allowed names. Until a name is added, the set is null and every
 * certificate passes; after that, only issuers found in the set pass.
 */
package com.tellafen.crypto.filter;

import com.tellafen.crypto.Cert;

import java.util.HashSet;
import java.util.Set;

/**
 * 以“证书颁发者名称”为过滤条件对证书进行过滤的类
 * 单例模式，私有默认构造函数，通过getInstance方法获得本类的对象
 * 默认不过滤
 *
 */
public class CertFilter {
	//定义单例变量
	private static final CertFilter filter = new CertFilter();
	
	//存贮允许的"证书颁发者名称"
	private Set<String> issuerCNs = null;
	
	//私有默认构造函数
	private CertFilter(){}
	
	/**——————成员方法——————**/
	/**
	 * 获得Filter的对象实例
	 * 
	 * @return CertFilter 对象
	 */
	public final static CertFilter getInstance(){
		return filter;
	}
	
	/**
	 * 重置过滤条件
	 */
	private void reset(){
		filter.issuerCNs = null;
	}
	
	/**
	 * 增加以"证书颁发者名称"为过滤条件的允许项
	 * 
	 * @param issueCN 证书颁发者名称
	 */
	public void addIssuerCN(String issueCN){
		// Null or blank names are ignored, and names are trimmed before storage, so " CA " and
		// "CA" become one entry.
		if(issueCN != null && !issueCN.trim().equals("")){
			if(issuerCNs == null)
				issuerCNs = new HashSet<String>();
			issuerCNs.add(issueCN.trim());
		}
	}
	
	/**
	 * 判断一个证书是否合法，未设置过滤条件或颁发者在允许项中则合法
	 * 
	 * @param cert 需要判断是否合法的证书
	 * @return true合法，false不合法
	 */
	public boolean filter(Cert cert){
		boolean isOK = false;
		if(issuerCNs != null){
			String certIssuer = cert.getIssuerItem("CN",0);
			if(issuerCNs.contains(certIssuer))
				isOK = true;
		}
		else
			isOK = true;
		return isOK;
	}
}
