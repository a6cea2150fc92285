/*
 * Common Serializable base for models; the fixed serialVersionUID keeps serialized data
 * compatible.
 */
package com.brimeria.hbc.selectmovieseat;

import java.io.Serializable;

/**
 * model基类
 */
public class BaseMo implements Serializable {
	private static final long serialVersionUID = -6726765348119986275L;
}
