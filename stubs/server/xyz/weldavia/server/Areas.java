/*
 * Registers the routes of every area of the stub server, one class per area.
 */
package xyz.weldavia.server;

final class Areas {
    private Areas() {}

    static void register(StubServer s) throws Exception {
        Account.register(s);
        Messages.register(s);
        Community.register(s);
        Authors.register(s);
        Home.register(s);
        Quizzes.register(s);
        Games.register(s);
        Achievements.register(s);
        Reports.register(s);
        Stories.register(s);
        Books.register(s);
        Questions.register(s);
        Polls.register(s);
        Contests.register(s);
        AdminQueues.register(s);
        AdminRoutes.register(s);
        Studio.register(s);
        Wallet.register(s);
        Shop.register(s);
        Help.register(s);
    }
}
