package com.quarotix.j2me.games.engine;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * <p>
 * Clase base para todos los componentes.
 * </p>
 * <p>
 * Cada componente puede encadenar un componente padre, al que delega cada
 * operación antes de realizar la propia.
 * </p>
 */
public abstract class Container {
  /**
   * Referencia al componente padre.
   */
  protected Container next;

  /**
   * CONSTRUCTOR.
   * @param next Referencia al componente padre.
   */
  public Container(Container next) {
    // next may be null, and every chained call checks it before delegating.
    this.next = next;
  }

  /**
   * Activa la instancia actual. Primero se activa el componente padre.
   * @param listener Oyente que recibirá la notificación sobre la
   * activación de la instancia.
   * @return true o false, dependerá si se activó.
   */
  public boolean activate(Listener listener) {
    // With no parent, the base result is true.
    boolean activated = true;
    if (this.next != null) {
      // Activation and start walk the chain from the root down; the result of the outermost parent
      // decides, and subclasses do their own work only when it is true.
      activated = this.next.activate(listener);
    }
    return activated;
  }

  /**
   * Ejecuta las operaciones requeridas para iniciar el componente. Primero se
   * inicia el componente padre.
   * @param listener Quien recibe las notificaciones de avisos.
   * @return true o false, de acuerdo al caso en su función final.
   */
  public boolean start(Listener listener) {
    boolean started = true;
    if (this.next != null) {
      started = this.next.start(listener);
    }
    // The base start does no work of its own. Subclasses call super.start first and act only on
    // true, as LevelLoader does.
    return started;
  }

  /**
   * <p>
   * Libera el componente padre y suelta su referencia.
   * </p>
   */
  public void release() {
    // Libera el componente padre.
    if (this.next != null) {
      // The parent is released before the link is dropped, so the whole chain above is released
      // exactly once.
      this.next.release();
      this.next = null;
    }
  }

  /**
   * <p>
   * Carga todos los componentes, del padre al actual.
   * </p>
   * @param in Origen de datos.
   */
  protected void load(DataInputStream in) throws IOException {
    if (this.next != null) {
      // Parents read first, so each class's fields come after its ancestors' fields in the stream.
      this.next.load(in);
    }
    // A subclass's readData sees the stream positioned just past the fields of all its ancestors.
    readData(in);
  }

  /**
   * Lee los datos del archivo binario, solo son los datos que le corresponden a
   * la clase.
   * @param in Origen de datos.
   */
  protected abstract void readData(DataInputStream in) throws IOException;

}
