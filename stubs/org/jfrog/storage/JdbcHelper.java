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
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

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

    /**
     * A Collection argument stands for its elements, bound in turn.
     */
    private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        List<Object> values = new ArrayList<>();
        for (Object param : params) {
            if (param instanceof Collection<?> collection) {
                values.addAll(collection);
            } else {
                values.add(param);
            }
        }
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.size(); i++) {
            statement.setObject(i + 1, values.get(i));
        }
        return statement;
    }
}
