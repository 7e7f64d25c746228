/*
 * Checks, under Robolectric, the rules that account fields must meet and how long a new login
 * session lasts. The first test probes the e-mail, password, whitespace and username checks of
 * UserUtil and StringUtil with values just inside and just outside each bound. The second reads
 * the clock before and after building a Session, which brackets the expiration the session sets.
 */
package com.welvanex.SportsTrekker.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.format.DateUtils;

import com.welvanex.SportsTrekker.data.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    /** What sign-up, change e-mail and change password accept. */
    @Test
    public void accountFieldValidators() {
        assertTrue(UserUtil.isEmailValid("tess@example.com"));
        // An address with no dot in the domain part is rejected, as is one with a space; null
        // gives false rather than an exception, or the assertion would not pass.
        assertFalse(UserUtil.isEmailValid("tess@example"));
        assertFalse(UserUtil.isEmailValid("tess example.com"));
        assertFalse(UserUtil.isEmailValid(null));

        // Passwords: at least 8 characters; a lower-case and an upper-case letter and a digit or
        // sign; no whitespace (checked apart, as the screens do).
        assertFalse(UserUtil.isPasswordLongEnough("Ab-1234"));
        // "Ab-1234" has 7 characters, one short of the minimum; one more digit makes 8, which
        // passes.
        assertTrue(UserUtil.isPasswordLongEnough("Ab-12345"));
        // Each failing password lacks one class: an upper-case letter, a lower-case letter, or a
        // digit or sign. "Abcdefg_" shows that an underscore counts as a sign.
        assertFalse(UserUtil.isPasswordSecure("abcdefg1"));
        assertFalse(UserUtil.isPasswordSecure("ABCDEFG1"));
        assertFalse(UserUtil.isPasswordSecure("Abcdefgh"));
        assertTrue(UserUtil.isPasswordSecure("Abcdefg1"));
        assertTrue(UserUtil.isPasswordSecure("Abcdefg_"));
        assertTrue(StringUtil.hasWhitespace("Abcd efg1"));
        assertTrue(StringUtil.hasWhitespace("Abcdefg1\t"));
        assertFalse(StringUtil.hasWhitespace("Abcdefg1"));

        // Usernames: letters, digits and underscore, 1 to 20 of them.
        assertTrue(UserUtil.isUsernameContentValid("Trek_Runner_9"));
        // Space, hyphen, pipe, dot and a non-ASCII letter each make a name invalid; the name is
        // the failure message, so a failing entry identifies itself.
        for (String invalid : new String[] {"trek runner", "trek-runner", "trek|runner", "trek.runner", "träk"}) {
            assertFalse(invalid, UserUtil.isUsernameContentValid(invalid));
        }
        // Length bounds: empty fails, one character passes, 20 characters pass and 21 fail.
        assertFalse(UserUtil.isUsernameLongEnough(""));
        assertTrue(UserUtil.isUsernameLongEnough("t"));
        assertTrue(UserUtil.isUsernameNotTooLong("abcdefghij0123456789"));
        assertFalse(UserUtil.isUsernameNotTooLong("abcdefghij0123456789x"));
    }

    /** A session made at login lasts 180 days. */
    @Test
    public void sessionExpiresAfter180Days() {
        long before = System.currentTimeMillis();
        Session session = new Session("token");
        long after = System.currentTimeMillis();
        assertTrue(session.isValid());
        // DAY_IN_MILLIS is a long of 86,400,000, so the int 180 is widened and the product,
        // 15,552,000,000 ms, does not overflow.
        long days180 = 180 * DateUtils.DAY_IN_MILLIS;
        // The expiration is taken from the clock during construction, so it must lie between the
        // two clock reads, each shifted by 180 days.
        assertTrue(session.getExpiration() >= before + days180 && session.getExpiration() <= after + days180);
    }
}
