package com.ailk.common.data.impl;

import com.ailk.common.data.IDataset;

import java.util.ArrayList;

/**
 * Stand-in for the com.ailk.common.data library's list of data.
 */
public class DatasetList extends ArrayList<Object> implements IDataset {
}
