package com.obvavik.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jdo.JDOException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

/**
 * A filter, an ordering and a page on the objects of one class, as a JDOQL filter with its
 * parameters. Several predicates combine with AND.
 *
 * <p>In a filter fragment, each <code>?</code> stands for the next value, and <code>$v</code> or
 * <code>$w</code> for a variable of its own.
 */
public class Predicate {

  /** Makes the parameter and variable names unique. */
  private static final AtomicInteger COUNTER = new AtomicInteger();

  /** The filter fragments, combined with AND. */
  private final List<String> filters = new ArrayList<>();

  /** The parameter values by name. */
  private final Map<String, Object> params = new HashMap<>();

  /** Whether a fragment joins through a variable (rows may then repeat). */
  private boolean variables;

  /** The JDOQL ordering, or null. */
  private String ordering;

  private int page = -1;

  private int pageSize = -1;

  /**
   * The empty filter.
   *
   * @param db the database it is used on
   */
  public Predicate(Database db) {
  }

  /** The empty filter. */
  Predicate() {
  }

  /**
   * Adds the filter of another predicate (AND); its ordering and page are used when this one has none.
   *
   * @param other the predicate to add
   */
  public void addPredicate(Predicate other) {
    if (other == null) return;
    this.filters.addAll(other.filters);
    this.params.putAll(other.params);
    this.variables |= other.variables;
    if (this.ordering == null) this.ordering = other.ordering;
    if (this.pageSize < 0) {
      this.page = other.page;
      this.pageSize = other.pageSize;
    }
  }

  /**
   * @param page     the page, from 1
   * @param pageSize the number of objects on a page, -1 for all
   * @return this predicate.
   */
  public Predicate setPaging(int page, int pageSize) {
    this.page = page;
    this.pageSize = pageSize;
    return this;
  }

  /**
   * Adds a filter fragment.
   *
   * @param filter the JDOQL fragment, with '?' for each value and '$v', '$w' for variables
   * @param values the values, in order
   * @return this predicate.
   */
  Predicate where(String filter, Object... values) {
    int n = COUNTER.incrementAndGet();
    if (filter.contains("$")) {
      this.variables = true;
      filter = filter.replace("$v", "v" + n).replace("$w", "w" + n);
    }
    StringBuilder out = new StringBuilder();
    int k = 0;
    for (char c : filter.toCharArray()) {
      if (c == '?') {
        String name = "p" + n + "_" + k;
        this.params.put(name, values[k++]);
        out.append(':').append(name);
      } else {
        out.append(c);
      }
    }
    this.filters.add("(" + out + ")");
    return this;
  }

  /**
   * Adds an OR of one fragment per value, e.g. <code>contentRole.matches(?)</code>; none when there is
   * no value.
   */
  Predicate whereAny(String filter, Object[] values) {
    if (values == null || values.length == 0) return this;
    StringBuilder f = new StringBuilder();
    for (int i = 0; i < values.length; i++) f.append(i > 0 ? " || " : "").append(filter);
    return where(f.toString(), values);
  }

  /**
   * @param ordering the JDOQL ordering, e.g. <code>name ascending</code>
   * @return this predicate.
   */
  Predicate orderBy(String ordering) {
    this.ordering = ordering;
    return this;
  }

  /**
   * Runs this predicate, restricted by one more fragment (e.g. the owner of a collection).
   *
   * @param pm     the persistence manager
   * @param type   the class of the objects
   * @param filter a further fragment, or null
   * @param values its values
   * @return the objects found, in a new list.
   * @throws QueryFailedException when the query fails.
   */
  public <T> List<T> apply(PersistenceManager pm, Class<T> type, String filter, Object... values)
      throws QueryFailedException {
    Predicate p = new Predicate();
    p.addPredicate(this);
    if (filter != null) p.where(filter, values);
    return p.run(pm, type);
  }

  /**
   * Counts the objects this predicate selects (its page ignored).
   */
  long count(PersistenceManager pm, Class<?> type) throws QueryFailedException {
    try {
      Query<?> q = query(pm, type);
      try {
        q.setResult(this.variables ? "count(distinct this)" : "count(this)");
        Object n = q.executeWithMap(this.params);
        return n == null ? 0 : ((Number) n).longValue();
      } finally {
        q.closeAll();
      }
    } catch (JDOException | ClassCastException ex) {
      throw new QueryFailedException("Query failed: " + ex.getMessage(), ex);
    }
  }

  @SuppressWarnings("unchecked")
  <T> List<T> run(PersistenceManager pm, Class<T> type) throws QueryFailedException {
    try {
      Query<T> q = query(pm, type);
      if (this.ordering != null) q.setOrdering(this.ordering);
      if (this.pageSize > 0) {
        long from = (long) (Math.max(this.page, 1) - 1) * this.pageSize;
        q.setRange(from, from + this.pageSize);
      }
      Collection<T> found = (Collection<T>) q.executeWithMap(this.params);
      List<T> result = this.variables ? new ArrayList<>(new LinkedHashSet<>(found)) : new ArrayList<>(found);
      q.closeAll();
      return result;
    } catch (JDOException ex) {
      throw new QueryFailedException("Query failed: " + ex.getMessage(), ex);
    }
  }

  private <T> Query<T> query(PersistenceManager pm, Class<T> type) {
    Query<T> q = pm.newQuery(type);
    if (!this.filters.isEmpty()) q.setFilter(String.join(" && ", this.filters));
    return q;
  }
}
