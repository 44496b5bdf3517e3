/*
 * MapStruct mapper whose INSTANCE turns a generic serial port connection into a UWEGraderScanner.
 */
package za.co.pelbeto.barcode.server.devices;

import com.guicedee.cerial.CerialPortConnection;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface ScannerMapper {
    ScannerMapper INSTANCE = Mappers.getMapper( ScannerMapper.class );

    UWEGraderScanner toScanner(CerialPortConnection comPortConnection);


}
