/*
 * Account routes of the stub server: sign-up with a mailed code, log in and out, password reset, /me and
 * the profile settings.
 */
package xyz.weldavia.server;

final class Account {
    private Account() {}

    static void register(StubServer s) {
    }
}
