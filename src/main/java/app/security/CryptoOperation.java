package app.security;

/** Kinds of cryptographic operation. */
public enum CryptoOperation {
	/** Key agreement. */
	AGREEMENT,
	/** Encryption operations. */
	ENCRYPTION,
	/** Decryption operations. */
	DECRYPTION,
	/** Key generation or key-pair generation. */
	KEYGEN,
	/** Signature creation. */
	SIGNING,
	/** Signature verification. */
	VERIFYING,
	/** Authentication operations. */
	AUTHENTICATION,
	/** Verification operations. */
	VERIFICATION,
	/** Pseudorandom function operations. */
	PRF,
	/** Any operation. */
	ANY;

}
