/*
 * Stand-in for the host's database converter library, which no registry serves: runs the SQL script
 * conversion/<database type>/<name>.sql from the classpath, one statement per ';'.
 */
package org.jfrog.converter.predefined;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Locale;

import org.jfrog.converter.DbConverter;
import org.jfrog.converter.DbConverterExecutionException;
import org.jfrog.converter.DbDetails;
import org.jfrog.converter.util.PreDefinedConditions;

public class CommonScriptFileDbConverter implements DbConverter {
    private final String scriptName;
    private final PreDefinedConditions.Condition condition;

    public CommonScriptFileDbConverter(String scriptName, PreDefinedConditions.Condition condition) {
        this.scriptName = scriptName;
        this.condition = condition;
    }

    @Override
    public String description() {
        return scriptName;
    }

    @Override
    public boolean isInterested(DbDetails dbDetails) throws SQLException {
        return condition.holds(dbDetails);
    }

    @Override
    public void convert(DbDetails dbDetails) throws DbConverterExecutionException, SQLException {
        String path = "conversion/" + dbDetails.dbType().name().toLowerCase(Locale.ROOT) + "/" + scriptName + ".sql";
        String script;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new DbConverterExecutionException("No conversion script " + path);
            }
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new DbConverterExecutionException("Cannot read conversion script " + path + ": " + e.getMessage());
        }
        for (String statement : script.split(";")) {
            if (!statement.isBlank()) {
                dbDetails.jdbcHelper().executeUpdate(statement.trim());
            }
        }
    }
}
