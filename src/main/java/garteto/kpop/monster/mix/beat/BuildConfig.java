package garteto.kpop.monster.mix.beat;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "garteto.kpop.monster.mix.beat";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.3.7";
  public static final int VERSION_CODE = 37;
}
