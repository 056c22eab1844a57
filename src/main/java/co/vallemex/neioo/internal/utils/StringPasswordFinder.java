/*
 * Adapts a stored string to the Bouncy Castle PasswordFinder callback, returning a new char array
 * on each request.
 */
package co.vallemex.neioo.internal.utils;

final class StringPasswordFinder implements org.bouncycastle.openssl.PasswordFinder {
    final String password;

    StringPasswordFinder(String password) {
        this.password = password;
    }

    @Override
    public char[] getPassword() {
        return password.toCharArray();
    }
}
