package com.velrevo.platinum;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe set: listeners may add or remove themselves while callbacks iterate over it.
 */
public class ConcurrentHashSet<E> extends AbstractSet<E> {
	private final ConcurrentHashMap<E, Boolean> map = new ConcurrentHashMap<E, Boolean>();

	@Override
	public boolean add(E e) {
		// ConcurrentHashMap refuses null keys, so adding null throws NullPointerException.
		return map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(Object o) {
		return map.remove(o) != null;
	}

	@Override
	public boolean contains(Object o) {
		return map.containsKey(o);
	}

	@Override
	public Iterator<E> iterator() {
		// The key set iterator never throws ConcurrentModificationException. It may or may not see
		// changes made during iteration, and its remove removes from the map.
		return map.keySet().iterator();
	}

	@Override
	public int size() {
		return map.size();
	}
}
