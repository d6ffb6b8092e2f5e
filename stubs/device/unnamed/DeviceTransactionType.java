package unnamed;

/**
 * Stand-in for the transaction types of the device SDK behind DeviceController.
 */
enum DeviceTransactionType {
	GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID, REVERSAL
}
