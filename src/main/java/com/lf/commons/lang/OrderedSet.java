package com.lf.commons.lang;

import java.util.Set;
import java.util.Vector;

/**
 * This class is thread safe.
 */

public class OrderedSet <E> extends Vector <E> implements Set <E>
 {
 }
