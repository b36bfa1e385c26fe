package oracle.adf.library.webapp;

/**
 * A provider that LibraryUtils registers and LibraryFilter.destroy lets destroy itself.
 */
public interface Destroyable {

  void dispatchDestroy();
}
