/*
 * Contract for handling a list of items whose element type is left open.
 */
package com.valrolin.firmalocal.task;

import java.util.List;

public interface Processor {
	public void process(List<?> procList);
}
