package com.ailk.common.data;

import java.util.Map;

/**
 * Stand-in for the com.ailk.common.data library's map of data: a JSON object's fields.
 */
public interface IData extends Map<String, Object> {

    String getString(String name);

    IDataset getDataset(String name);
}
