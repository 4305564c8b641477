/*
 * Holds one server account as three immutable values and compares accounts by all three of them.
 */
package cn.fentelin.unetworking.transport.data;

import android.text.TextUtils;

import java.util.Objects;

/**
 * Account of a server: anonymous, or a user name with its password.
 */
public class AccountInfo {
    private final boolean anonymous;
    private final String user;
    private final String password;

    public AccountInfo(boolean anonymous, String user, String password) {
        this.anonymous = anonymous;
        this.user = user;
        this.password = password;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /**
     * An anonymous account is valid; otherwise a user name is needed.
     */
    public boolean isValid() {
        // The password is never checked, so a named account with an empty password counts as
        // valid. A non-anonymous account whose user is null or "" does not.
        return anonymous || !TextUtils.isEmpty(user);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AccountInfo)) {
            return false;
        }
        AccountInfo info = (AccountInfo) o;
        // The password takes part, so the same user with a changed password is a different
        // account; nulls on both sides match.
        return anonymous == info.anonymous && Objects.equals(user, info.user)
                && Objects.equals(password, info.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(anonymous, user, password);
    }
}
