package ru.drarelor.merchant.business.domain;

/**
 * Who fiscalizes a payment: nobody, the OFD, or a cash register of the given model.
 */
public enum FiscalizationType {
    NUN,
    OFD,
    ATOL,
    SHTRIH;

    /**
     * The type named by a cash register model ("atol", "shtrih"), in any case; null for none.
     */
    public static FiscalizationType fromString(String name) {
        // Names match ignoring case, so "atol" gives ATOL and "Shtrih" gives SHTRIH. A null name
        // matches nothing.
        for (FiscalizationType type : values())
            if (type.name().equalsIgnoreCase(name)) return type;
        return null;
    }
}
