/*
 * Turns a hex string of BER-TLV into a tree of TlvNode and offers two lookups over it. parse walks
 * the bytes once, reading tag, length and value per element and recursing into constructed values.
 * findTag searches that tree depth-first, and decode flattens it into a tag-to-value table through
 * addAll.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * BER-TLV as the readers send it: multi-byte tags, short and long lengths, and constructed tags
 * (bit 0x20 of the first tag byte) whose value is parsed again into children.
 */
final class TlvParser {
	private TlvParser() {
	}

	static List parse(String hex) {
		List<TlvNode> nodes = new ArrayList<>();
		byte[] bytes = HexUtils.hexToBytes(hex);
		int position = 0;
		while (position < bytes.length) {
			int tagStart = position;
			// When the low five bits are all set, more tag bytes follow, each with 0x80 set except
			// the last: 9F 02 gives tag 9F02.
			if ((bytes[position++] & 0x1f) == 0x1f) {
				while ((bytes[position++] & 0x80) != 0) {
				}
			}
			TlvNode node = new TlvNode();
			node.tag = HexUtils.toHex(Arrays.copyOfRange(bytes, tagStart, position));
			int length = bytes[position++] & 0xff;
			// Above 0x80, the low seven bits count the length bytes that follow: 81 C8 gives a
			// length of 200.
			if (length > 0x80) {
				int count = length & 0x7f;
				length = 0;
				for (int index = 0; index < count; index++) {
					length = length << 8 | bytes[position++] & 0xff;
				}
			}
			node.value = HexUtils.toHex(Arrays.copyOfRange(bytes, position, position + length));
			position += length;
			// Bit 0x20 on the first tag byte marks the element constructed, as with 70 or E1, and
			// its value hex is parsed again into children.
			node.children = (bytes[tagStart] & 0x20) != 0 ? parse(node.value) : new ArrayList();
			nodes.add(node);
		}
		return nodes;
	}

	/**
	 * Searches the nodes and their children; a missing tag gives a node whose value is null.
	 */
	static TlvNode findTag(List nodes, String tag) {
		// Matching ignores case, and a parent is checked before its children, so the first hit in
		// depth-first order wins.
		for (Object item : nodes) {
			TlvNode node = (TlvNode) item;
			if (node.tag.equalsIgnoreCase(tag)) {
				return node;
			}
			TlvNode child = findTag(node.children, tag);
			// A failed child search returns a placeholder with a null value, so only a real hit
			// ends the loop early.
			if (child.value != null) {
				return child;
			}
		}
		TlvNode missing = new TlvNode();
		missing.tag = tag;
		return missing;
	}

	/**
	 * Every tag, nested ones included, mapped to its value hex.
	 */
	static Hashtable decode(String hex) {
		Hashtable<String, String> table = new Hashtable<>();
		addAll(parse(hex), table);
		return table;
	}

	private static void addAll(List nodes, Hashtable<String, String> table) {
		for (Object item : nodes) {
			TlvNode node = (TlvNode) item;
			// Parents go in before their children; a tag that appears twice keeps the value met
			// last in depth-first order.
			table.put(node.tag, node.value);
			addAll(node.children, table);
		}
	}
}
