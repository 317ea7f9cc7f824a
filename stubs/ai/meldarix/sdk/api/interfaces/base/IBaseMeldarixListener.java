// Stand-in for the core SDK (not served by any registry): only what the module calls.
package ai.meldarix.sdk.api.interfaces.base;

/** Base type of the SDK's listeners. */
public interface IBaseMeldarixListener {
}
