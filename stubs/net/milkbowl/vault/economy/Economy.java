/* Stand-in for Vault's API: the economy service that a plug-in pays gold through. */
package net.milkbowl.vault.economy;

public interface Economy {
	/**
	 * Vault returns an EconomyResponse here; this stub returns nothing.
	 */
	void depositPlayer(String playerName, double amount);

	String currencyNamePlural();
}
