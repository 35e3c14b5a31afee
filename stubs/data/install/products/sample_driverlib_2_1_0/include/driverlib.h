/* driverlib.h: Sample Driver Library 2.1.0 */
#ifndef DRIVERLIB_H
#define DRIVERLIB_H
#define DRIVERLIB_VERSION 20100
void gpio_toggle(unsigned int pin);
#endif
