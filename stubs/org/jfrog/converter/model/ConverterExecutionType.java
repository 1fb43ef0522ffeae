/*
 * Stand-in for the host's database converter library, which no registry serves.
 */
package org.jfrog.converter.model;

public enum ConverterExecutionType {
    /**
     * Runs in sequence, before the module goes on.
     */
    SEQ_SYNC
}
