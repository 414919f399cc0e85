/*
 * Final list plugin that uses the inherited permission filtering unchanged.
 */
package kd.hrmp.hbpm.formplugin.web.position;

public final class BasePositionBuListPlugin extends AbstractBUListPlugin {
}
