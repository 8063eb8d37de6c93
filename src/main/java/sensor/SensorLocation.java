package sensor;

/**
 * Body or bike location of an RSC/CSC sensor, by its Bluetooth Sensor Location value (the
 * ordinal); a value past the known ones reads as RESERVED (RscReadCallback, ControlPoint).
 */
public enum SensorLocation {
    OTHER, TOP_OF_SHOE, IN_SHOE, HIP, FRONT_WHEEL, LEFT_CRANK, RIGHT_CRANK, LEFT_PEDAL, RIGHT_PEDAL,
    FRONT_HUB, REAR_DROPOUT, CHAINSTAY, REAR_WHEEL, REAR_HUB, CHEST, SPIDER, CHAIN_RING, RESERVED
}
