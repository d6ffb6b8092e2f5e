package unnamed;

/**
 * Stand-in (with DelegateController): the delegate reader SDK's transaction types.
 */
enum DelegateTransactionType {
	GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID, REVERSAL
}
