/*
 * Declares card operations: checking and changing the CHV, signing a digest and reading back the
 * signature, login state, and version and card ID strings.
 */
package de.sytetec.chipcard.cards.core;

public interface WSSignCardServiceInterface
{
    public int checkCHV();
    public int checkCHV( String chv);
    public int changeCHV();
	 public int changeCHV(String oldCHV, String newCHV);
    public void sign( byte[] digest);
    public String signature();
    public int login();
    public void logout();
    public boolean isLoggedIn();
    public String version();
    public String cardID();
}
