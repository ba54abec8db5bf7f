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
public abstract class Component {
  /**
   * Referencia al componente padre.
   */
  protected Component parent;

  /**
   * CONSTRUCTOR.
   * @param parent Referencia al componente padre.
   */
  public Component(Component parent) {
    this.parent = parent;
  }

  /**
   * Activa la instancia actual. Primero se activa el componente padre.
   * @param listener Oyente que recibirá la notificación sobre la
   * activación de la instancia.
   * @return true o false, dependerá si se activó.
   */
  public boolean activate(ProgressListener listener) {
    boolean activated = true;
    if (this.parent != null) {
      // Activation and start walk the chain from the root down; the result of the outermost parent
      // decides, and subclasses do their own work only when it is true.
      activated = this.parent.activate(listener);
    }
    return activated;
  }

  /**
   * Ejecuta las operaciones requeridas para iniciar el componente. Primero se
   * inicia el componente padre.
   * @param listener Quien recibe las notificaciones de avisos.
   * @return true o false, de acuerdo al caso en su función final.
   */
  public boolean start(ProgressListener listener) {
    boolean started = true;
    if (this.parent != null) {
      started = this.parent.start(listener);
    }
    return started;
  }

  /**
   * <p>
   * Libera el componente padre y suelta su referencia.
   * </p>
   */
  public void release() {
    // Libera el componente padre.
    if (this.parent != null) {
      // The parent is released before the link is dropped, so the whole chain above is released
      // exactly once.
      this.parent.release();
      this.parent = null;
    }
  }

  /**
   * <p>
   * Carga todos los componentes, del padre al actual.
   * </p>
   * @param in Origen de datos.
   */
  protected void load(DataInputStream in) throws IOException {
    if (this.parent != null) {
      // Parents read first, so each class's fields come after its ancestors' fields in the stream.
      this.parent.load(in);
    }
    readData(in);
  }

  /**
   * Lee los datos del archivo binario, solo son los datos que le corresponden a
   * la clase.
   * @param in Origen de datos.
   */
  protected abstract void readData(DataInputStream in) throws IOException;

}
