package com.zoho.database.connectivity;

public class DBConnectionDetails {
    private final String dbHost;
    private final int dbPort;
    private final String connUrl;

    /**
     * @param connUrl the JDBC URL, with {@code <HOSTNAME>} and {@code <PORT>} where the database's host and port go
     */
    public DBConnectionDetails(String dbHost, int dbPort, String connUrl) {
        this.dbHost = dbHost;
        this.dbPort = dbPort;
        this.connUrl = connUrl;
    }

    public String getDbHost() {
        return dbHost;
    }

    public int getDbPort() {
        return dbPort;
    }

    public String getConnUrl() {
        return connUrl;
    }
}
