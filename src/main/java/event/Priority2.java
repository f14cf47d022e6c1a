package event;

/**
 * How urgently an event is sent.
 */
public enum Priority2 {
  DEFAULT,
  VERY_LOW,
  HIGHEST
}
