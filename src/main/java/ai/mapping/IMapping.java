/*
 * Empty marker interface, implemented by BitAttribute and BitCategory.
 */
package ai.mapping;

public interface IMapping{
}
