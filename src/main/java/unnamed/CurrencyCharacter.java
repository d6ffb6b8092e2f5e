/*
 * Letters from which a currency label for the reader's display is built.
 */
package unnamed;

/**
 * One character of the currency label the reader shows next to the amount; setAmount takes one to
 * three of them, the letters of an ISO 4217 code such as U, S, D.
 */
public enum CurrencyCharacter {
	A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z
}
