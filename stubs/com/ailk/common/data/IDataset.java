package com.ailk.common.data;

import java.util.List;

/**
 * Stand-in for the com.ailk.common.data library's list of data: a JSON array's items.
 */
public interface IDataset extends List<Object> {
}
