package in.mitazo.ucr10;

public final class R {
  private R() {}
}
