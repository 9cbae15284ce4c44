/*
 * Declares a dialog that supplies old and new CHV strings and an input step.
 */
package de.sytetec.chipcard;

public interface CHVChangeDialogInterface
{
    public String getOldCHV();
    public String getNewCHV();
    public void getInput();
}
