/*
 * Pairs each shop category with an integer code from 1 to 6. fromCode searches the constants in
 * order, and both code 3 and any unknown code, such as 0, yield OTHER.
 */
package com.i2e1.swapp.types;

public enum ShopCategory {
    I2E1(1),LINQ(2),OTHER(3),I2E1_WANI(4), OTHER_WANI(5), LOCAL_SHOP(6);

    private int code;

    private ShopCategory(int code ) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ShopCategory fromCode(int code) {
        for(ShopCategory type:ShopCategory.values()){
            if(type.getCode()==code){
                return type;
            }
        }
        return OTHER;
    }
}
