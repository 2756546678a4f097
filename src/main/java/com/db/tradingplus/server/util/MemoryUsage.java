package com.db.tradingplus.server.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * A memory usage estimator. For each measured object reference tree is build by
 * reflection. Once calculated, each member reference is a referent which may
 * lead to indirect references.
 */
@SuppressWarnings("unchecked")
public class MemoryUsage {
	/* the collection of visited references */
	private Object[] references = new Object[100];

	/**
	 * Visited objects are tracked by identity; the linear scan makes measuring quadratic in object
	 * count.
	 */
	private int referencesCount = 0;

	/* estimated memory value */
	private long value = 0;

	/* maximal tree depth */
	private int maxLevel;

	/* size of path in which objects value should be stored  */
	private int pathLevel;	
	
	/*maximal number of references*/
	private int referencesLimit;
	
	/* statistics summary */
	private Map values;

	/* size of 32 bit platform reference */
	private static final int REFERENCE_SIZE = 4;

	private StringBuffer path;

	private int[] pathElements;

	/**
	 * Default <code>MemoryUsage</code> constructor. Creates a
	 * <code>MemoryUsage</code> object with default property values.
	 */
	public MemoryUsage() {
		// Depth 100, at most 100000 references, and per-path totals kept for the top 3 levels.
		this(100, 100000, 3);
	}

	/**
	 * @param maxReferencesDepth
	 *            represents maximal reference tree depth
	 * @param maxReferencesNumber
	 *            represents maximal number of object reference
	 * @param pathLevelParam
	 *            represents size of path in which objects value should be stored
	 */
	public MemoryUsage(int maxReferencesDepth, int maxReferencesNumber, int pathLevelParam) {
		maxLevel = maxReferencesDepth;
		referencesLimit=maxReferencesNumber;
		pathLevel = pathLevelParam;
		pathElements = new int[pathLevel];
		path = new StringBuffer();
		values = new HashMap();
	}

	/**
	 * @return Object value which is the sum of the low level object values
	 */
	public long getValue() {
		return value;
	}

	public String formatValues() {
		// sort values by value
		Map.Entry[] entries = (Map.Entry[]) values.entrySet().toArray(new Map.Entry[values.size()]);
		Arrays.sort(entries, new ValuesComparator());

		StringBuffer out = new StringBuffer();

		out.append("--- memory usage  ---").append('\n');

		for (int index = 0; index < entries.length; index++) {
			if (entries[index] != null) {
				String key = (String) entries[index].getKey();

				// Keys without '/' are root types; each printed entry is nulled so no later pass
				// prints it again.
				if (key.indexOf("/") == -1) {
					out.append(key).
							append(": ").
							append(((Value) entries[index].getValue()).value).
							append('\n');

					entries[index] = null;

					formatValues(out, entries, "    ", key + "/");
				}
			}
		}

		out.append("--- memory usage ---").append('\n');

		return out.toString();
	}

	/**
	 * Prints the direct children of prefix, recursing to print each child's own children under a
	 * deeper indent.
	 */
	private void formatValues(StringBuffer out, Map.Entry[] entries, String pad, String prefix) {
		for (int index = 0; index < entries.length; index++) {
			if (entries[index] != null) {
				String key = (String) entries[index].getKey();

				if (key.startsWith(prefix)) {
					String postfix = key.substring(prefix.length());

					if (postfix.indexOf("/") == -1) {
						out.append(pad).
							append(postfix).
							append(": ").
							append(((Value) entries[index].getValue()).value).
							append('\n');

						entries[index] = null;

						formatValues(out, entries, pad + "    ", prefix + postfix + "/");
					}
				}
			}
		}
	}

	/**
	 * Calculate size of measured object and its subobjects
	 * 
	 * @param object
	 *            measured object
	 * @return measured object and all other objects which it links size in
	 *         bytes
	 */
	public long measure(Object object) {
		// The path is the root type name; nested measures append and trim segments to build
		// statistics keys.
		path.setLength(0);
		path.append(getTypeName(object.getClass()));

		long objectSize=measure(object, 0);
			//keep stats information
		value += objectSize;
		return objectSize;
	}

	/**
	 * Calculate size of measured object and its subobjects
	 * 
	 * @param object
	 *            measured object
	 * @param level
	 *            tree level of measured object
	 * @return measured object and all other objects which it links size in
	 *         bytes
	 */
	@SuppressWarnings("unchecked")
	public long measure(Object object, int level) {
		// Every reference costs 4 bytes, even null or already visited ones; object headers are not
		// counted.
		long result = REFERENCE_SIZE;

		// Class objects are not walked, so reflection metadata is left out of the totals.
		if ((object != null) && (!isVisited(object)) && (object.getClass() != Class.class)) {

			/*
			 * Mark as visited BEFORE isVisited method recursive call
			 */
			visit(object);

			/*
			 * check maximal tree depth
			 */
			if (level > maxLevel) {
				throw new RuntimeException("References tree is too deep (" + maxLevel + ")");
			}
			
			
			// The visited count is checked after adding, so the exception fires on entry limit +
			// 2.
			if (referencesCount > referencesLimit) {
				throw new RuntimeException("References count is too large (" + referencesLimit + ")");
			}

			Class clazz = object.getClass();

			if (clazz.isArray()) {
				Class componentType = clazz.getComponentType();
				int length = Array.getLength(object);

				if (componentType.isPrimitive()) {
					// Primitive arrays count element size times length, e.g. int[10] adds 40.
					result += sizeof(componentType) * length;
				} else {
					for (int index = 0; index < length; index++) {
						Object element = Array.get(object, index);

						int pathLength = path.length();

						path.append("/[" + (element != null ? getTypeName(element.getClass()) : "null") + "]");

						result += measure(element, level + 1);

						// Restoring the length removes the child segment so sibling keys stay
						// independent.
						path.setLength(pathLength);
					}
				}
			} else {
				// Walks superclasses so inherited fields count; static fields belong to the class, not
				// the instance, so they are skipped.
				for (; clazz != null; clazz = clazz.getSuperclass()) {
					Field fields[] = clazz.getDeclaredFields();

					for (int index = 0; index < fields.length; index++) {
						Field field = fields[index];

						if (Modifier.isStatic(field.getModifiers())) {
							continue;
						}

						if (field.getType().isPrimitive()) {
							// statistics
							result += sizeof(field.getType());
						} else {
							field.setAccessible(true);

							try {
								Object element = field.get(object);

								int pathLength = path.length();

								path.append("/" + getTypeName(field.getType()) + " " + field.getName() + " = " + (element != null ? getTypeName(element.getClass()) : "null"));

								result += measure(element, level + 1);

								path.setLength(pathLength);
							} catch (IllegalArgumentException e) {
								throw new RuntimeException(e);
							} catch (IllegalAccessException e) {
								throw new RuntimeException(e);
							} finally {
								// that is more safe than setAccesible(true) call
								// while exception is thrown
								field.setAccessible(false);
							}
						}
					}
				}
			}

			// update statistics information
			if (level < pathLevel) {
				updateValue(path.toString(), result);
			}
		}
		return result;
	}

	/**
	 * Get human readable type name
	 */
	private String getTypeName(Class type) {
		return type.isArray() ? (type.getComponentType().getName() + "[]") : type.getName();
	}

	/**
	 * Updates statistics information
	 */
	private void updateValue(Object key, long size) {
		Value value = (Value) values.get(key);

		if (value != null) {
			value.value += size;
		} else {
			values.put(key, new Value(size));
		}
	}

	/**
	 * Add measured object to visited objects collection
	 */
	private void visit(Object object) {
		if (referencesCount >= references.length) {
			// Grows by 100 slots at a time.
			Object[] tmp = new Object[referencesCount + 100];
			System.arraycopy(references, 0, tmp, 0, referencesCount);
			references = tmp;
		}
		references[referencesCount++] = object;
	}

	/**
	 * Find out if measured object are already included to visited objects
	 * collection
	 */
	private boolean isVisited(Object object) {
		boolean visited = false;

		for (int index = 0; index < referencesCount; index++) {
			if (references[index] == object) {
				visited = true;
				break;
			}
		}

		return visited;
	}

	/**
	 * Get primitive type size (in bytes)
	 */
	private int sizeof(Class clazz) {
		if (clazz == Boolean.TYPE) {
			return 1;
		} else if (clazz == Byte.TYPE) {
			return 1;
		} else if (clazz == Character.TYPE) {
			return 2;
		} else if (clazz == Short.TYPE) {
			return 2;
		} else if (clazz == Integer.TYPE) {
			return 4;
		} else if (clazz == Long.TYPE) {
			return 8;
		} else if (clazz == Float.TYPE) {
			return 4;
		} else if (clazz == Double.TYPE) {
			return 8;
		} else if (clazz == Void.TYPE) {
			return 0;
		} else {
			throw new IllegalArgumentException(clazz.getName());
		}
	}

	private final class ValuesComparator implements Comparator {
		public boolean equals(Object object) {
			return false;
		}

		public int compare(Object o1, Object o2) {
			Value v1 = (Value) ((Map.Entry) o1).getValue();
			Value v2 = (Value) ((Map.Entry) o2).getValue();
			// Descending order by value.
			return (v1.value < v2.value ? 1 : (v1.value > v2.value ? -1 : 0));
		}
	}

	/**
	 * Mutable total, so updateValue can add in place without a new map put.
	 */
	private static class Value {
		private long value;

		public Value(long value) {
			this.value = value;
		}
	}
}
