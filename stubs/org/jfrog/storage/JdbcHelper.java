/*
 * Stand-in for the host's storage library, which no registry serves: runs SQL with bound
 * parameters on a connection of its own for each call.
 */
package org.jfrog.storage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JdbcHelper {
    private final String url;
    private final String user;
    private final String password;

    public JdbcHelper(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }

    /**
     * The caller closes only the returned ResultSet; that also closes its statement and connection.
     */
    public ResultSet executeSelect(String sql, Object... params) throws SQLException {
        Connection connection = getConnection();
        try {
            PreparedStatement statement = prepare(connection, sql, params);
            ResultSet resultSet = statement.executeQuery();
            return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[]{ResultSet.class},
                    (proxy, method, args) -> {
                        try {
                            return method.invoke(resultSet, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        } finally {
                            if (method.getName().equals("close")) {
                                connection.close();
                            }
                        }
                    });
        } catch (SQLException | RuntimeException e) {
            connection.close();
            throw e;
        }
    }

    public int executeUpdate(String sql, Object... params) throws SQLException {
        try (Connection connection = getConnection();
             PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
