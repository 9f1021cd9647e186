package ru.drarelor.merchant.business.domain.reader;

import ru.drarelor.merchant.R;

public enum ReaderType {

    symeVan(0),
    kmReader(1),
    drd50(2),
    ;

    private final int id;

    ReaderType(int id) {
        this.id = id;
    }

    public int value() {
        return id;
    }

    public int image(){
        switch (this) {
            case symeVan: return R.drawable.reader_imag;
            case kmReader: return R.drawable.reader_kmreader;
            case drd50: return R.drawable.reader_drd50;
        }
        // Reached only if a new constant is added without its own case here.
        return R.drawable.logo_white;
    }

    public static ReaderType valueOf(int type){
        ReaderType[] readerTypes = ReaderType.values();
        // Index by position, not by id; out-of-range values such as -1 or 3 fall back to symeVan.
        // This holds only while ids stay 0, 1 and 2 in declaration order.
        return type >= 0 && type < readerTypes.length ? ReaderType.values()[type] : symeVan;
    }
}
