package de.dalredor.EVAJavaCoupling.module.epa.object;

/**
 * Diese Klasse liefert das Ergebnis einer Methode zurück. Das Ergebnis kann Erfolg, eine Warnung, oder ein Fehler sein. Als Erfolg wird im einfachsten Fall ein TRUE, bei einer Warnung bzw. einem Fehler wird zusätzlich eine
 * Fehlermeldung zurückgegeben.
 *
 */
public class Result {
  /**
   * A Result holds exactly one state, so at most one of isSuccess, isWarning and isError is true.
   */
  public static enum State {
    SUCCESS, WARNING, ERROR;
  }

  private Object result;

  /**
   * Stays "" only for the Result(Object), Result(boolean) and Result() constructors; the other
   * constructors overwrite it with whatever is passed, null included.
   */
  private String errorMessage = "";

  private final State state;

  /**
   * Erstelle ein Ergebnis mit Fehlermeldung, Status und Rückgabeinhalt.
   * 
   * @param errorMessage
   * @param state
   * @param result
   */
  public Result(String errorMessage, State state, Object result) {
    this.errorMessage = errorMessage;
    this.state = state;
    this.result = result;
  }

  /**
   * Erstelle ein Ergebnis mit Fehlermeldung und Status.
   * 
   * @param errorMessage
   *          Fehlermeldung
   * @param state
   *          Status
   */
  public Result(String errorMessage, State state) {
    this(errorMessage, state, null);
  }

  /**
   * Erstelle ein Ergebnis mit Fehlermeldung. Der Status ist in diesem Falle immer ERROR.
   * 
   * @param errorMessage
   *          Fehlermeldung
   */
  public Result(String errorMessage) {
    this(errorMessage, State.ERROR);
  }

  /**
   * Erstelle ein Ergebnis mit Nutzinhalt. Nur sinnvoll, wenn schlimmstenfalls ein Exception-Wurf notwendig wird.
   * 
   * @param result
   *          Nutzinhalt
   */
  public Result(Object result) {
    // The error message stays "", and the state is SUCCESS even when result is null.
    this.result = result;
    this.state = State.SUCCESS;
  }

  /**
   * Erstelle ein Erfolgs- bzw. Fehlerergebnis (je nach Parameter).
   * 
   * @param success
   *          TRUE wenn true => Status = SUCCESS, false => Status = ERROR
   */
  public Result(boolean success) {
    // The payload stays null and the message stays "", even for ERROR.
    this.state = success ? State.SUCCESS : State.ERROR;
  }

  /**
   * Erstelle ein Erfolgsergebnis.
   */
  public Result() {
    this(true);
  }

  /**
   * @return TRUE wenn Status == SUCCESS.
   */
  public boolean isSuccess() {
    return state == State.SUCCESS;
  }

  /**
   * @return TRUE wenn Status == WARNING.
   */
  public boolean isWarning() {
    return state == State.WARNING;
  }

  /**
   * @return TRUE wenn Status == ERROR.
   */
  public boolean isError() {
    return state == State.ERROR;
  }

  /**
   * @return Nutzinhalt.
   */
  public Object getResult() {
    return result;
  }

  /**
   * @return Status.
   */
  public State getState() {
    return state;
  }

  /**
   * @return Fehlermeldung.
   */
  public String getErrorMessage() {
    return errorMessage;
  }
}
