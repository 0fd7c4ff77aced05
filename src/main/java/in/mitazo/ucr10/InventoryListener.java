package in.mitazo.ucr10;

import java.util.List;

/** Callbacks for a running inventory. */
public interface InventoryListener {

  /** Called with a batch of tags read by the reader. */
  void onTags(List<Tag> tags);

  /** Inventory failed. Default no-op. */
  default void onError(Ucr10Exception error) {}

  /** The inventory has stopped. Default no-op. */
  default void onStopped() {}
}
