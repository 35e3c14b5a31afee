/*
 * msp430.h: register definitions shared by the MSP430 devices of the device data.
 */
#ifndef MSP430_H
#define MSP430_H

#define SFR_8BIT(addr)   (*(volatile unsigned char *)(addr))
#define SFR_16BIT(addr)  (*(volatile unsigned short *)(addr))

/* Watchdog timer */
#define WDTCTL      SFR_16BIT(0x015C)
#define WDTPW       (0x5A00)
#define WDTHOLD     (0x0080)

/* Port 1 */
#define P1IN        SFR_8BIT(0x0200)
#define P1OUT       SFR_8BIT(0x0202)
#define P1DIR       SFR_8BIT(0x0204)

#define BIT0        (0x0001)
#define BIT1        (0x0002)
#define BIT2        (0x0004)
#define BIT3        (0x0008)
#define BIT4        (0x0010)
#define BIT5        (0x0020)
#define BIT6        (0x0040)
#define BIT7        (0x0080)

#endif
