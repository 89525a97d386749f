package com.obvavik.base.generator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns generator instances by name, the name being the fully qualified class name.
 *
 * <p>One instance is made per name and kept: generators keep no per-request state. An
 * {@link Initializable} generator is initialised when it is made.
 */
public final class GeneratorFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(GeneratorFactory.class);

  /** The generators made so far, by name. */
  private final Map<String, Generator> _generators = new ConcurrentHashMap<>();

  /**
   * Returns the generator of the given name.
   *
   * @param name The fully qualified class name of the generator
   *
   * @return the generator instance (never <code>null</code>).
   *
   * @throws IllegalArgumentException If no generator class has that name or it cannot be made.
   */
  public Generator getInstance(String name) {
    return this._generators.computeIfAbsent(name, GeneratorFactory::newInstance);
  }

  /**
   * Destroys every {@link Initializable} generator made so far and forgets them all.
   */
  public void destroy() {
    for (Generator g : this._generators.values()) {
      if (g instanceof Initializable) ((Initializable) g).destroy();
    }
    this._generators.clear();
  }

  private static Generator newInstance(String name) {
    try {
      Generator g = Class.forName(name).asSubclass(Generator.class).getDeclaredConstructor().newInstance();
      if (g instanceof Initializable) ((Initializable) g).init();
      LOGGER.debug("Created generator {}", name);
      return g;
    } catch (ClassNotFoundException | ClassCastException ex) {
      throw new IllegalArgumentException("No generator named " + name, ex);
    } catch (ReflectiveOperationException ex) {
      throw new IllegalArgumentException("Unable to create generator " + name, ex);
    }
  }

}
