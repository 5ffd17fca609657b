package xyz.weldavia.server;
final class Areas { static void register(StubServer s) throws Exception { Account.register(s); Reports.register(s); } }
