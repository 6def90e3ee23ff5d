/*
 * Supplies a list row's display text and its icon URL.
 */
package net.renroria.Okey.ui.adapters;

public interface ListItem {
	public String getIconUrl();
	public String getText();
}
