/*
 * Splits totalItems into pages of pageSize and tolerates out-of-range input: a size below 1 counts
 * as 1, a negative total as 0, and page and index requests are clamped.
 */
package com.ralrevio.player;

final class CatalogPages {

    private CatalogPages() {}

    /**
     * Ceiling division: 25 items at 10 per page gives (24 / 10) + 1 = 3.
     */
    static int pageCount(int totalItems, int pageSize) {
        int safeSize = size(pageSize);
        int safeTotal = Math.max(0, totalItems);
        if (safeTotal == 0) return 0;
        return ((safeTotal - 1) / safeSize) + 1;
    }

    static int clampPage(int requestedPage, int totalItems, int pageSize) {
        // With no items, the upper bound is -1, so the result falls back to page 0.
        return Math.max(0, Math.min(requestedPage,
                pageCount(totalItems, pageSize) - 1));
    }

    static int start(int requestedPage, int totalItems, int pageSize) {
        int page = clampPage(requestedPage, totalItems, pageSize);
        // The long multiply keeps page times size from overflowing before the cast.
        return (int) ((long) page * size(pageSize));
    }

    static int count(int requestedPage, int totalItems, int pageSize) {
        // Requesting page 5 of 25 items at 10 per page clamps to page 2, with start 20 and count
        // 5.
        return Math.min(size(pageSize), Math.max(0, totalItems)
                - start(requestedPage, totalItems, pageSize));
    }

    static int globalIndex(int rowInPage, int requestedPage, int totalItems,
                           int pageSize) {
        // Returns -1 for a row outside the clamped page.
        if (rowInPage < 0 || rowInPage >= count(requestedPage, totalItems,
                pageSize)) return -1;
        return start(requestedPage, totalItems, pageSize) + rowInPage;
    }

    static int pageForIndex(int globalIndex, int totalItems, int pageSize) {
        int safeTotal = Math.max(0, totalItems);
        if (safeTotal == 0) return 0;
        int safeIndex = Math.max(0, Math.min(globalIndex, safeTotal - 1));
        return safeIndex / size(pageSize);
    }

    private static int size(int pageSize) {
        return Math.max(1, pageSize);
    }
}
