/*
 * Stand-in for the kgm utility library, which is not served: written from this project's callers
 * only.
 */
package kgm.utility;

/**
 * A pair of values, ordered by its first value.
 */
public class Pair<A, B> implements Comparable<Pair<A, B>>
{
	public A first;
	public B second;

	public Pair(A first, B second)
	{
		this.first = first;
		this.second = second;
	}

	@SuppressWarnings("unchecked")
	public int compareTo(Pair<A, B> other)
	{
		return ((Comparable<A>) first).compareTo(other.first);
	}
}
