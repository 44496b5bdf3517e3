/*
 * Copies every property of a serial port connection onto a new UWEGraderScanner, one setter per
 * property, so the scanner keeps the same port settings, status, timers, reconnect values and
 * listener. MapStruct's Mappers.getMapper finds this class through its Impl-suffix naming
 * convention, and UWEGraderScanner.from relies on that instance.
 */
package za.co.pelbeto.barcode.server.devices;

import com.guicedee.cerial.CerialPortConnection;

import java.util.Arrays;

public class ScannerMapperImpl implements ScannerMapper {

  @Override
  public UWEGraderScanner toScanner(CerialPortConnection connection) {
    // A null connection yields null rather than an exception; UWEGraderScanner.from then turns
    // that null into a RuntimeException.
    if ( connection == null ) {
      return null;
    }

    // The no-argument constructor tags the port type as Scanner, but the setComPortType call below
    // replaces it with the source connection's type.
    UWEGraderScanner uWEGraderScanner = new UWEGraderScanner();

    uWEGraderScanner.setConnectionPort( connection.getConnectionPort() );
    uWEGraderScanner.setComPort( connection.getComPort() );
    uWEGraderScanner.setBaudRate( connection.getBaudRate() );
    uWEGraderScanner.setComPortStatus( connection.getComPortStatus() );
    uWEGraderScanner.setComPortType( connection.getComPortType() );
    uWEGraderScanner.setDataBits( connection.getDataBits() );
    uWEGraderScanner.setFlowControl( connection.getFlowControl() );
    uWEGraderScanner.setParity( connection.getParity() );
    uWEGraderScanner.setStopBits( connection.getStopBits() );
    uWEGraderScanner.setBufferSize( connection.getBufferSize() );
    uWEGraderScanner.setWriter( connection.getWriter() );
    uWEGraderScanner.setComPortStatusUpdate( connection.getComPortStatusUpdate() );
    uWEGraderScanner.setComPortError( connection.getComPortError() );
    uWEGraderScanner.setMonitor( connection.getMonitor() );
    uWEGraderScanner.setLastMessageTime( connection.getLastMessageTime() );
    uWEGraderScanner.setLog( connection.getLog() );
    uWEGraderScanner.setFlow( connection.getFlow() );
    uWEGraderScanner.setIdleTimerSeconds( connection.getIdleTimerSeconds() );
    uWEGraderScanner.setCallScoper( connection.getCallScoper() );
    uWEGraderScanner.setRun( connection.isRun() );
    uWEGraderScanner.setSerialPortMessageListener( connection.getSerialPortMessageListener() );
    uWEGraderScanner.setReconnectTimerId( connection.getReconnectTimerId() );
    uWEGraderScanner.setReconnectAttempts( connection.getReconnectAttempts() );
    uWEGraderScanner.setInitialReconnectDelaySeconds( connection.getInitialReconnectDelaySeconds() );
    uWEGraderScanner.setMaxReconnectDelaySeconds( connection.getMaxReconnectDelaySeconds() );
    // The end-of-message array is duplicated with Arrays.copyOf, so later changes to the scanner's
    // terminator array leave the source connection's array untouched. A null array skips the
    // setter and leaves the scanner's own default.
    char[] endOfMessage = connection.getEndOfMessage();
    if ( endOfMessage != null ) {
      uWEGraderScanner.setEndOfMessage( Arrays.copyOf( endOfMessage, endOfMessage.length ) );
    }

    return uWEGraderScanner;
  }
}
