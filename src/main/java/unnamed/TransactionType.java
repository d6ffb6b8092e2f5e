/*
 * The amount paths in TransactionSession send GOODS; TypeMapper converts each value by name.
 */
package unnamed;

/**
 * Transaction type sent with the amount; the card-reader stacks share it.
 */
public enum TransactionType {
	GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID, REVERSAL
}
