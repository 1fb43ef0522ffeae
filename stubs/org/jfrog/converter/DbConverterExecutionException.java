/*
 * Stand-in for the host's database converter library, which no registry serves.
 */
package org.jfrog.converter;

public class DbConverterExecutionException extends Exception {
    public DbConverterExecutionException(String message) {
        super(message);
    }
}
