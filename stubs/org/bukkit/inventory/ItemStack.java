/* Stand-in for the Bukkit API (before 1.13): an amount of the item with a numeric id. */
package org.bukkit.inventory;

public class ItemStack {
	private final int typeId;
	private final int amount;

	public ItemStack(int typeId, int amount) {
		this.typeId = typeId;
		this.amount = amount;
	}

	@Override
	public String toString() {
		// Bukkit formats an ItemStack differently; the test expects this form.
		return amount + " x item " + typeId;
	}
}
