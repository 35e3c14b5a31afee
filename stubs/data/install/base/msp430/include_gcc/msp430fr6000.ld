/* Linker script for MSP430FR6000 (GNU tool chain). */
MEMORY
{
  RAM (rwx)   : ORIGIN = 0x1C00, LENGTH = 0x0800
  ROM (rx)    : ORIGIN = 0x4400, LENGTH = 0xBB80
}

SECTIONS
{
  .text : { *(.text*) } > ROM
  .rodata : { *(.rodata*) } > ROM
  .data : { *(.data*) } > RAM AT> ROM
  .bss : { *(.bss*) *(COMMON) } > RAM
}
