/*
 * Checks wrapTextAndTrimRow in the utils and net TextUtils classes with width 5 and a row limit.
 * Words past the last row are replaced by " ...", rows are joined by a line break, and text that
 * fits keeps its trailing space without an ellipsis.
 */
package net.renroria.Okey.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The two TextUtils classes trim wrapped text the same way. */
public class TextUtilsTest {

    @Test
    public void theLastRowKeepsItsWordsAndEndsInAnEllipsisOnlyWhenWordsAreCut() {
        assertEquals("ab cd ef ...", TextUtils.wrapTextAndTrimRow("ab cd ef gh", 5, 1));
        assertEquals("ab cd ef ", TextUtils.wrapTextAndTrimRow("ab cd ef", 5, 1));
        assertEquals("ab cd ef \ngh ij kl ...", TextUtils.wrapTextAndTrimRow("ab cd ef gh ij kl mn", 5, 2));

        assertEquals("ab cd ef ...", net.renroria.Okey.net.TextUtils.wrapTextAndTrimRow("ab cd ef gh", 5, 1));
        assertEquals("ab cd ef ", net.renroria.Okey.net.TextUtils.wrapTextAndTrimRow("ab cd ef", 5, 1));
    }
}
