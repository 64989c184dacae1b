/*
 * Stand-in for the phone's Android Keystore, which is a device and so is not rebuilt here: a
 * java.security.Provider named "AndroidKeyStore" holding ordinary RSA key pairs in memory, with
 * only what KySoPlugin calls (KeyStore load/containsAlias/getKey/getCertificate/deleteEntry and an
 * RSA KeyPairGenerator taking a KeyGenParameterSpec). No secure hardware and no StrongBox: a spec
 * asking for StrongBox fails as it does on a phone without one.
 */
package gia;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class KeystoreGia extends Provider {
	private final Map<String, KeyPair> khoa = new ConcurrentHashMap<>();

	public KeystoreGia() {
		super("AndroidKeyStore", "1.0", "Keystore giả trong bộ nhớ");
		putService(new Service(this, "KeyStore", "AndroidKeyStore", Kho.class.getName(), null, null) {
			@Override public Object newInstance(Object thamSo) { return new Kho(); }
		});
		putService(new Service(this, "KeyPairGenerator", "RSA", Sinh.class.getName(), null, null) {
			@Override public Object newInstance(Object thamSo) { return new Sinh(); }
		});
	}

	private final class Kho extends KeyStoreSpi {
		@Override public Key engineGetKey(String alias, char[] matKhau) {
			KeyPair k = khoa.get(alias);
			return k == null ? null : k.getPrivate();
		}
		@Override public Certificate engineGetCertificate(String alias) {
			KeyPair k = khoa.get(alias);
			return k == null ? null : new ChungChi(k.getPublic());
		}
		@Override public boolean engineContainsAlias(String alias) { return khoa.containsKey(alias); }
		@Override public void engineDeleteEntry(String alias) { khoa.remove(alias); }
		/**
		 * Ignores its arguments and loads nothing: keys live only in this provider object, so each
		 * new KeystoreGia starts empty, whereas Android Keystore keeps keys across app restarts.
		 */
		@Override public void engineLoad(InputStream in, char[] matKhau) {}
		@Override public Enumeration<String> engineAliases() { return Collections.enumeration(khoa.keySet()); }
		@Override public int engineSize() { return khoa.size(); }
		@Override public boolean engineIsKeyEntry(String alias) { return khoa.containsKey(alias); }
		@Override public boolean engineIsCertificateEntry(String alias) { return false; }
		/**
		 * Returns no chain, unlike Android Keystore, which returns the generated key's certificate
		 * chain.
		 */
		@Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
		@Override public Date engineGetCreationDate(String alias) { return null; }
		@Override public String engineGetCertificateAlias(Certificate c) { return null; }
		@Override public void engineSetKeyEntry(String a, Key k, char[] m, Certificate[] c) { throw new UnsupportedOperationException(); }
		@Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
		@Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
		@Override public void engineStore(OutputStream out, char[] m) { throw new UnsupportedOperationException(); }
	}

	private final class Sinh extends KeyPairGeneratorSpi {
		private KeyGenParameterSpec spec;

		@Override public void initialize(int doDai, SecureRandom r) {
			throw new InvalidParameterException("Cần KeyGenParameterSpec");
		}
		@Override public void initialize(AlgorithmParameterSpec p, SecureRandom r) throws InvalidAlgorithmParameterException {
			if (!(p instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("Cần KeyGenParameterSpec");
			spec = (KeyGenParameterSpec) p;
		}
		/**
		 * Ignores the spec's purposes and user-authentication settings, so the private key signs
		 * without any prompt, whereas Android Keystore enforces those settings when the key is
		 * used.
		 */
		@Override public KeyPair generateKeyPair() {
			if (spec.isStrongBoxBacked()) throw new StrongBoxUnavailableException("Máy không có StrongBox");
			int doDai = ((RSAKeyGenParameterSpec) spec.getAlgorithmParameterSpec()).getKeysize();
			try {
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
				g.initialize(doDai);
				KeyPair cap = g.generateKeyPair();
				khoa.put(spec.getKeystoreAlias(), cap);
				return cap;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Keystore giữ public key trong một chứng chỉ; ở đây chỉ cần getPublicKey. */
	private static final class ChungChi extends Certificate {
		private final PublicKey khoaCongKhai;

		ChungChi(PublicKey k) {
			super("X.509");
			khoaCongKhai = k;
		}
		@Override public PublicKey getPublicKey() { return khoaCongKhai; }
		@Override public byte[] getEncoded() { throw new UnsupportedOperationException(); }
		@Override public void verify(PublicKey k) { throw new UnsupportedOperationException(); }
		@Override public void verify(PublicKey k, String p) { throw new UnsupportedOperationException(); }
		@Override public String toString() { return "Chứng chỉ giả của " + khoaCongKhai.getAlgorithm(); }
	}
}
