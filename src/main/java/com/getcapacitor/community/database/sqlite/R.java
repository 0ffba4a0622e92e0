package com.getcapacitor.community.database.sqlite;

public final class R {

    private R() {}
}
