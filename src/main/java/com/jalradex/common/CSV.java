package com.jalradex.common;

import java.util.List;

/**
 * Encapsulate a parsed CSV file.
 * 
 */

public final class CSV {
    /**
     * Each array holds the fields of one row, rows in file order.
     */
    public List<String[]> csvRows;
}
