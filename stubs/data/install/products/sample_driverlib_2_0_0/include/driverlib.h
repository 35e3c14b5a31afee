/* driverlib.h: Sample Driver Library 2.0.0 */
#ifndef DRIVERLIB_H
#define DRIVERLIB_H
#define DRIVERLIB_VERSION 20000
void gpio_toggle(unsigned int pin);
#endif
