/*
 * Contract for a unit of work that takes no arguments and returns nothing.
 */
package com.valrolin.firmalocal.task;

public interface Worker {

	public void work();
}
